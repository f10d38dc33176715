// Authentication scripts of the app APP_NAME in the domain APP_DOMAIN
