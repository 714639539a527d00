/*
 * Static helpers that wrap a ClassValue lookup and build NIO file exceptions, and one empty
 * method; @JvmStatic lets Java call them as plain static methods.
 */
package ru.rutoken.rttransport

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

object RtCoreApiModelOutline0 {
    /**
     * Looks up the value cached for [type] in [receiver].
     */
    @JvmStatic
    inline fun getFromCache(receiver: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the value on the first request for a type and returns it again on
        // later calls.
        return receiver.get(type)
    }

    /**
     * @return {@link java.nio.file.NoSuchFileException}
     */
    @JvmStatic
    inline fun newNoSuchFileException(string: String?, string2: String?, string3: String?): NoSuchFileException {
        // The three strings are the file, the other file and the reason, and each may be null.
        return java.nio.file.NoSuchFileException(string, string2, string3)
    }

    /**
     * @return {@link java.nio.file.FileSystemException}
     */
    @JvmStatic
    inline fun newFileSystemException(string: String?, string2: String?, string3: String?): FileSystemException {
        return java.nio.file.FileSystemException(string, string2, string3)
    }

    @JvmStatic
    inline fun noOp() {}
}
