/*
 * Engine stand-in for OpenCV's Java library (libopencv_java3) that the dual-camera engine loads.
 * Nothing is called in it.
 */
