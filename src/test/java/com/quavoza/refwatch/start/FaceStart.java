package com.quavoza.refwatch.start;

import com.quavoza.refwatch.face.FaceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the watch face as its host would, saves target/face.png and prints the timer state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceStart {
    @Test
    public void start() throws Exception {
        FaceHost face = new FaceHost();
        try (FileOutputStream out = new FileOutputStream("target/face.png")) {
            face.draw().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Face: " + face.describe());
    }
}
