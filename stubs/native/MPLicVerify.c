/*
 * Engine stand-in for the face-check SDK's native licence library (libMPLicVerify), which is not
 * to be had. The Java side only loads it; the licence checks themselves are the Authority natives
 * of the algorithm libraries, and they always refuse.
 */
