package com.brivitra.patientengagement.core.webservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A failed web service: the kind of failure and the message, which for a server error is the
 * body the server sent.
 */
public class WebServiceFailedException extends Exception {
    private final WebServiceExceptionType _type;
    private final int _httpStatusCode;

    public WebServiceFailedException(@NonNull WebServiceExceptionType type, @Nullable String message) {
        this(type, message, -1, null);
    }

    public WebServiceFailedException(@NonNull WebServiceExceptionType type, @Nullable String message, int httpStatusCode, @Nullable Throwable cause) {
        super(message, cause);
        _type = type;
        _httpStatusCode = httpStatusCode;
    }

    @NonNull
    public WebServiceExceptionType getType() {
        return _type;
    }

    /**
     * @return the HTTP status of a server error, -1 otherwise.
     */
    public int getHttpStatusCode() {
        return _httpStatusCode;
    }
}
