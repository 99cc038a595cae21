/* Stand-in for the game's native library libObix.so, which is not in this repository: an empty
   library, built by gcc during the build, so that System.loadLibrary("Obix") has one to load. */
