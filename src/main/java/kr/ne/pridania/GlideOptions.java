package kr.ne.pridania;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests keeps, in the shape of Glide's generated options class.
 */
@SuppressWarnings({"unused", "deprecation"})
public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  @NonNull
  @CheckResult
  public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
    // The cast holds because apply returns this options object or a clone of it, and either is a
    // GlideOptions.
    return (GlideOptions) super.apply(options);
  }
}
