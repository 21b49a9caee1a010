package com.syleza.sdk;

import java.io.IOException;

/**
 * A resource of a campaign, such as an image, could not be fetched.
 */
public class FetchingResourcesFailedException extends IOException {
    public FetchingResourcesFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
