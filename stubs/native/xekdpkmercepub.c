/*
 * Stand-in for the maker's native document kernel (libxekdpkmercepub): each native method of the
 * kit's wrapper classes forwards to a static Java method of the stand-in in stubs/java.
 */
#include <jni.h>
