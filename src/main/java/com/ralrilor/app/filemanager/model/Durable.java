package com.ralrilor.app.filemanager.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An object that writes itself to and reads itself from a versioned data stream. */
public interface Durable {
    void reset();

    void read(DataInputStream in) throws IOException;

    void write(DataOutputStream out) throws IOException;
}
