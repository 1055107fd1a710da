package app.tasks;

/** Stand-in for Play services' OnSuccessListener. */
public interface ResultListener {
    void onResult(Object result);
}
