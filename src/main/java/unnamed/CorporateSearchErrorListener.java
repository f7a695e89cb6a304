/*
 * Volley error listener for the corporate search. It reports any request error to the callback as
 * onFailure without passing the error on, and does nothing when the callback is null.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class CorporateSearchErrorListener
    implements Response.ErrorListener {
  final CorporateContactSearch.CorporateSearchCallback callback;

  @Override
  public final void onErrorResponse(VolleyError error) {
    CorporateContactSearch.CorporateSearchCallback callback = this.callback;
    if (callback != null) {
      callback.onFailure();
    }

  }

  CorporateSearchErrorListener(CorporateContactSearch.CorporateSearchCallback callback) {
    this.callback = callback;
  }
}
