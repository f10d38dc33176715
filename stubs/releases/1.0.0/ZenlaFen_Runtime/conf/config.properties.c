# Runtime settings of the sample release 1.0.0
runtime.version=1.0.0
