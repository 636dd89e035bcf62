package com.mideren.filestorage;

/**
 * An item that cannot be converted to or from its file's contents.
 */
public class FileStorageException extends RuntimeException {
    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
