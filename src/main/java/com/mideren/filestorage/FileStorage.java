package com.mideren.filestorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Keeps items in a directory, one file per item, named by the file name provider.
 */
public class FileStorage<T> {
    private final Path storageDirectory;
    private final Function<File, Boolean> fileFilter;
    private final Function<? super T, byte[]> objectToFileConverter;
    private final Function<byte[], ? extends T> fileToObjectConverter;
    private final BiConsumer<File, Exception> readErrorHandler;
    private final BiConsumer<? super T, Exception> writeErrorHandler;
    private final Function<? super T, String> fileNameProvider;

    public FileStorage(Path storageDirectory, Function<File, Boolean> fileFilter,
                       Function<? super T, byte[]> objectToFileConverter, Function<byte[], ? extends T> fileToObjectConverter,
                       BiConsumer<File, Exception> readErrorHandler, BiConsumer<? super T, Exception> writeErrorHandler,
                       Function<? super T, String> fileNameProvider) {
        this.storageDirectory = storageDirectory;
        this.fileFilter = fileFilter;
        this.objectToFileConverter = objectToFileConverter;
        this.fileToObjectConverter = fileToObjectConverter;
        this.readErrorHandler = readErrorHandler;
        this.writeErrorHandler = writeErrorHandler;
        this.fileNameProvider = fileNameProvider;
    }

    /**
     * Reads every file that the filter passes; a file that cannot be read goes to the read error
     * handler and is left out. A missing directory holds no items.
     */
    public List<T> readAll() {
        List<T> items = new ArrayList<>();
        File[] files = storageDirectory.toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!fileFilter.apply(file)) {
                continue;
            }
            try {
                items.add(fileToObjectConverter.apply(Files.readAllBytes(file.toPath())));
            } catch (Exception e) {
                readErrorHandler.accept(file, e);
            }
        }
        return items;
    }

    /**
     * Writes the item to its file, making the directory when missing; a failure goes to the write
     * error handler.
     */
    public void write(T item) {
        try {
            Files.createDirectories(storageDirectory);
            Files.write(fileOf(item), objectToFileConverter.apply(item));
        } catch (Exception e) {
            writeErrorHandler.accept(item, e);
        }
    }

    public void delete(T item) {
        try {
            Files.deleteIfExists(fileOf(item));
        } catch (Exception e) {
            writeErrorHandler.accept(item, e);
        }
    }

    private Path fileOf(T item) {
        return storageDirectory.resolve(fileNameProvider.apply(item));
    }
}
