package videoapi;

/** Receives a reply of the video cloud. Errors arrive in onError. Both run on the main thread. */
public interface ResponseCallback<T> {
    /**
     * T is the type ApiClient.post parsed the reply's result into.
     */
    void onResponse(T response);

    void onError(Throwable error);
}
