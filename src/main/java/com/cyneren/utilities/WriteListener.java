/*
 * Callback that receives byte counts while an upload body is written.
 */
package com.cyneren.utilities;

public interface WriteListener {

    void registerWrite(long amountOfBytesWritten);
}
