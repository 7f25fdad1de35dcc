/*
 * Moves a Durable through a Parcel as one byte array. writeToParcel has the object write itself
 * into an in-memory stream and stores the bytes, and readFromParcel hands those bytes back to the
 * object's read. The nullable-string pair writes a one-byte marker before each string, so every
 * value written by writeNullableString must be read back by readNullableString, in the same order.
 */
package com.ralrilor.app.filemanager.model;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stream helpers for Durable objects, and parcelling them as their stream bytes. */
public class DurableUtils {

    public static void writeToParcel(Parcel parcel, Durable durable) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            durable.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new BadParcelableException(e);
        }
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static void readFromParcel(Parcel parcel, Durable durable) {
        byte[] data = parcel.createByteArray();
        try {
            durable.read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            // A read that fails partway may already have set some fields, so the object is reset
            // before the failure is raised.
            durable.reset();
            throw new BadParcelableException(e);
        }
    }

    public static void writeNullableString(DataOutputStream out, String value) throws IOException {
        if (value != null) {
            out.write(1);
            out.writeUTF(value);
        } else {
            out.write(0);
        }
    }

    public static String readNullableString(DataInputStream in) throws IOException {
        // Marker 0 means null and any other byte means a string follows. At the end of the stream
        // read() gives -1, which is not 0, so readUTF is still tried and throws EOFException.
        return in.read() != 0 ? in.readUTF() : null;
    }
}
