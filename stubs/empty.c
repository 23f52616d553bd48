/*
 * Stand-in for libffmpeg.so and librendrentry.so, which the SDK loads ahead of librendr.so. The
 * real ones are the maker's binaries; the engine's stand-in (librendr.c) needs nothing from them,
 * so this file is built twice, empty.
 */
