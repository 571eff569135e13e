/*
 * Receives a download's outcome: the response and stored path, or failure.
 */
package asset.cache;

interface FetchCallback {
    void onSuccess(FetchResponse response, String path, FetchRequest request);

    void onFailure(FetchRequest request);
}
