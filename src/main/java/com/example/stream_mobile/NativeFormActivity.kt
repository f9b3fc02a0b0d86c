/*
 * Declares a FlutterActivity subclass that adds no behaviour of its own.
 */
package com.example.stream_mobile

import io.flutter.embedding.android.FlutterActivity

class NativeFormActivity: FlutterActivity()
