/* Stand-in for the native library of the Acapela TTS SDK (libacattsandroid.so). The Java stand-in
   com.acapelagroup.android.tts.acattsandroid does the engine's work; System.loadLibrary only needs
   the library to exist, so this one is empty. */
