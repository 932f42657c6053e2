/*
 * Stand-in for the native library "imageloader" that AndroidGalleryFolderBridge loads in its
 * static initializer. The Java code calls nothing in it, so it only has to load: the build
 * compiles it with gcc into libimageloader.so, found through java.library.path.
 */
int imageloader_stand_in(void) {
    return 0;
}
