package com.vallavan.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.AntClassLoader;

/**
 * Ant class loader that also defines a class from the bytes of a class file. What such a class
 * refers to is loaded through this loader's classpath.
 */
public class CustomLoader extends AntClassLoader {

    /**
     * Defines the class held in a class file.
     *
     * @param stream The bytes of the class file
     * @return the defined class
     */
    public Class loadClass(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        byte[] classData = bytes.toByteArray();
        // A class that this loader already took from the classpath, such as the superclass of one
        // defined before, can't be defined here again: each class file gets a loader of its own
        // that resolves what it refers to through this one.
        return new ClassLoader(this) {
            Class define() {
                return defineClass(null, classData, 0, classData.length);
            }
        }.define();
    }

}
