/*
 * Engine stand-in for the C++ runtime (libgnustl_shared) that the face-quality engine loads
 * first. Nothing is called in it.
 */
