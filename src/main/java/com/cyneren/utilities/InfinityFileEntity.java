/*
 * FileEntity that, when writing its body, sends the bytes through an OutputStreamProgress wrapped
 * around the real stream and built with the WriteListener given at construction.
 */
package com.cyneren.utilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class InfinityFileEntity extends FileEntity {

    private OutputStreamProgress outStream;
    private WriteListener mWriteListener;

    public InfinityFileEntity(File file, String contentType, WriteListener listener) {

        super(file, contentType);
        mWriteListener = listener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {

        this.outStream = new OutputStreamProgress(outStream, mWriteListener);
        super.writeTo(this.outStream);
    }
}
