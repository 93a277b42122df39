/*
 * Stand-in for the PDF SDK's native library librdk.so (the SDK is commercial and no registry serves
 * it): empty, so that System.loadLibrary("rdk") finds a library. The build compiles it with gcc.
 */
