package app.tasks;

/** Stand-in for Play services' OnFailureListener. */
public interface ErrorListener {
    void onError(Exception error);
}
