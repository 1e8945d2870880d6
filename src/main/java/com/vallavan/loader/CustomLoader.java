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
        return defineClass(null, classData, 0, classData.length);
    }

}
