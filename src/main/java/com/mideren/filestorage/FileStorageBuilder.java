/*
 * Collects the pieces a FileStorage needs for one entity type and hands them to FileStorage's
 * constructor in build. Those pieces are the directory, a file filter, converters between objects
 * and bytes, error handlers and file naming. Each configuration method returns the builder for
 * chaining. withJsonFormat sets the filter and both converters at once, sharing one Jackson
 * mapper. Fields that no method has set are still null when build runs.
 */
package com.mideren.filestorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.codehaus.jackson.map.ObjectMapper;

public class FileStorageBuilder<T> {
    private final Path storageDirectory;
    /**
     * Reads are typed through itemType, because the generic T cannot be read at runtime.
     */
    private final Class<T> itemType;
    private Function<File, Boolean> fileFilter;
    private Function<? super T, byte[]> objectToFileConverter;
    private Function<byte[], ? extends T> fileToObjectConverter;
    private BiConsumer<File, Exception> readErrorHandler;
    private BiConsumer<? super T, Exception> writeErrorHandler;
    private Function<? super T, String> fileNameProvider;

    private FileStorageBuilder(Path storageDirectory, Class<T> itemType) {
        this.storageDirectory = storageDirectory;
        this.itemType = itemType;
    }

    public static <T> FileStorageBuilder<T> forEntitiesInDirectory(Class<T> itemType, String directory) {
        return new FileStorageBuilder<>(Paths.get(directory), itemType);
    }

    public FileStorageBuilder<T> withJsonFormat() {
        ObjectMapper jsonMapper = new ObjectMapper();
        // Only names ending exactly in ".json" pass: "a.json" passes, "a.JSON" does not.
        fileFilter = f -> f.getName().endsWith(".json");
        objectToFileConverter = i -> {
            try {
                return jsonMapper.writeValueAsString(i).getBytes(StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Failures in both directions are rethrown as an unchecked FileStorageException,
                // so they can come out of a Function.
                throw new FileStorageException("Cannot convert object to string", e);
            }
        };
        fileToObjectConverter = bytes -> {
            String jsonString = new String(bytes, StandardCharsets.UTF_8);
            try {
                return jsonMapper.readValue(jsonString, itemType);
            } catch (IOException e) {
                throw new FileStorageException("Cannot convert file contents to json", e);
            }
        };
        return this;
    }

    public FileStorageBuilder<T> withTextualErrorConsumer(Consumer<String> errorsPresenter, Function<T, String> itemNameProducer) {
        // Both handlers turn an error into one line of text for errorsPresenter, giving the
        // absolute file path on read and itemNameProducer's name for the item on write.
        readErrorHandler = new BiConsumer<File, Exception>() {
            @Override
            public void accept(File file, Exception e) {
                errorsPresenter.accept("Cannot read file '" + file.getAbsolutePath() + "', error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        };
        writeErrorHandler = new BiConsumer<T, Exception>() {
            @Override
            public void accept(T t, Exception e) {
                errorsPresenter.accept("Cannot write '" + itemNameProducer.apply(t) + "' error:" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        };
        return this;
    }

    public FileStorageBuilder<T> withFileNameProvider(Function<? super T, String> provider) {
        this.fileNameProvider = provider;
        return this;
    }


    /**
     * Every field is passed as it stands, null included, in the order the FileStorage constructor
     * takes them.
     */
    public FileStorage<T> build() {
        return new FileStorage<>(storageDirectory, fileFilter, objectToFileConverter, fileToObjectConverter, readErrorHandler, writeErrorHandler, fileNameProvider);
    }
}
