/*
 * Stand-in for the platform's HTTP client response: a status code and the data, closed with it.
 */
package com.torneno.codegen.http.client;

public class AutoCloseableResponse<T> implements AutoCloseable {
    private final int response;
    private final T data;

    public AutoCloseableResponse(int response, T data) {
        this.response = response;
        this.data = data;
    }

    public int getResponse() {
        return response;
    }

    public T getData() {
        return data;
    }

    @Override
    public void close() throws Exception {
        if (data instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }
}
