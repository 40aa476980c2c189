/*
 * Narrows every chainable Glide request-builder call so it returns GlideRequest, letting option,
 * transformation, listener, thumbnail and load calls keep chaining on this type. Each method
 * delegates to the RequestBuilder implementation and casts the result back. The superclass returns
 * either this builder or a clone of it, and Object cloning keeps the runtime class, so the cast
 * holds. Instances come from GlideRequests.as or from the copy constructor. Options build up on
 * one builder in call order until a load overload supplies the model.
 */
package kr.ne.pridania;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * A {@link RequestBuilder} that integrates {@link RequestOptions} into BaseRequestOptions using
 * generated API extension methods from {@link GlideExtension}s.
 *
 * <p>This class provides default access to options methods in {@link RequestOptions} that will
 * override anything set in {@link RequestBuilder} and any {@code BaseRequestOptions} that are also
 * included in extensions as well as an entry point into {@link RequestBuilder} methods for options
 * classes that extend {@link RequestOptions}.
 *
 * <p>Do not add any public methods to this class and instead add methods that should be appended to
 * existing {@link RequestBuilder} methods to {@link RequestOptions}.
 */
@SuppressWarnings({"unused", "CheckResult"})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  // Copies the state of another builder, of any resource type, into a new builder that produces
  // transcodeClass; getDownloadOnlyRequest uses it to turn this builder into a File request.
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  // Builds an empty request bound to the given Glide instance and request manager;
  // GlideRequests.as calls this for every resource type it hands out.
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                   @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @NonNull
  @CheckResult
  @Override
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // The copy keeps this builder's model and options, then applies the inherited
    // DOWNLOAD_ONLY_OPTIONS constant on top, so those settings overwrite any conflicting ones made
    // earlier.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> sizeMultiplier(float f) {
    // Glide rejects multipliers outside 0 to 1 with an IllegalArgumentException; 0.5 on a 400 by
    // 300 target loads the image at 200 by 150.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(f);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    // When true, the load fails instead of fetching from the source if neither the memory cache
    // nor the disk cache holds the resource.
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    // Setting a placeholder Drawable clears any placeholder resource id set earlier, and the int
    // overload below clears the Drawable, so whichever call comes last wins.
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int i) {
    return (GlideRequest<TranscodeType>) super.placeholder(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    // The fallback is shown when the model given to load is null; without one, Glide shows the
    // error image instead.
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@DrawableRes int i) {
    return (GlideRequest<TranscodeType>) super.fallback(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    // These set only a static image shown on failure, unlike the error overloads further down that
    // take a whole builder or model.
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int i) {
    return (GlideRequest<TranscodeType>) super.error(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
    // Used when placeholder, fallback and error images given as resource ids are resolved into
    // drawables.
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean z) {
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(z);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int i, int i2) {
    // Fixes the decode size in pixels regardless of the target's own size, for example 200 by 100.
    return (GlideRequest<TranscodeType>) super.override(i, i2);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int i) {
    // Same as override(i, i), so override(64) requests a 64 by 64 result.
    return (GlideRequest<TranscodeType>) super.override(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> signature(@NonNull Key key) {
    return (GlideRequest<TranscodeType>) super.signature(key);
  }

  @NonNull
  @CheckResult
  public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
    // Values are stored by their Option key, so setting the same Option twice keeps only the
    // second value.
    return (GlideRequest<TranscodeType>) super.set(option, y);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> cls) {
    // Sets the resource class Glide decodes to, such as Bitmap.class, before the result is
    // transcoded to TranscodeType.
    return (GlideRequest<TranscodeType>) super.decode(cls);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat compressFormat) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(compressFormat);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeQuality(int i) {
    return (GlideRequest<TranscodeType>) super.encodeQuality(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> frame(long j) {
    // Picks the video frame at this time in microseconds when the model is a video; 2000000
    // selects the frame at two seconds.
    return (GlideRequest<TranscodeType>) super.frame(j);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> format(@NonNull DecodeFormat decodeFormat) {
    return (GlideRequest<TranscodeType>) super.format(decodeFormat);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
    return (GlideRequest<TranscodeType>) super.downsample(downsampleStrategy);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> timeout(int i) {
    // Timeout in milliseconds for Glide's HTTP URL loads.
    return (GlideRequest<TranscodeType>) super.timeout(i);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    // Optional variants apply the transformation only to resource types that have one registered
    // and leave other types untouched, while centerCrop and the other non-optional variants make
    // the load fail for a type that can't be transformed.
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformationArr) {
    // Several transformations are combined and run in the order given, each working on the
    // previous one's output.
    return (GlideRequest<TranscodeType>) super.transform(transformationArr);
  }

  @Deprecated
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformationArr) {
    // Deprecated; it has the same effect as the varargs transform above.
    return (GlideRequest<TranscodeType>) super.transforms(transformationArr);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @NonNull
  @CheckResult
  public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> cls,
                                                               @NonNull Transformation<Y> transformation) {
    // Registers the transformation only for resources of class cls, for example GifDrawable.class,
    // and leaves other resource types as they are.
    return (GlideRequest<TranscodeType>) super.optionalTransform(cls, transformation);
  }

  @NonNull
  @CheckResult
  public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> cls,
                                                       @NonNull Transformation<Y> transformation) {
    // As above, but the transformation is required, so a load whose resource type has no matching
    // transformation fails.
    return (GlideRequest<TranscodeType>) super.transform(cls, transformation);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransform() {
    // Drops every transformation set so far, including any added by the crop and fit methods.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontAnimate() {
    // Stops animated resources such as GIFs from playing; it does not change a transition set with
    // transition.
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  @NonNull
  @Override
  public GlideRequest<TranscodeType> lock() {
    // Once the builder is locked, option changes throw IllegalStateException unless autoClone is
    // on, in which case the changes go to a clone instead.
    return (GlideRequest<TranscodeType>) super.lock();
  }

  @NonNull
  @Override
  public GlideRequest<TranscodeType> autoClone() {
    // This also locks the builder, so every later option call works on a fresh clone and returns
    // it, and the caller must keep the returned builder.
    return (GlideRequest<TranscodeType>) super.autoClone();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> baseRequestOptions) {
    // Copies only the options that baseRequestOptions explicitly set, overwriting matching values
    // here and leaving the rest alone.
    return (GlideRequest<TranscodeType>) super.apply(baseRequestOptions);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
    // Replaces every listener added earlier with this one; passing null leaves no listeners at
    // all.
    return (GlideRequest<TranscodeType>) super.listener(requestListener);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> addListener(
          @Nullable RequestListener<TranscodeType> requestListener) {
    // Appends to the existing listeners instead of replacing them.
    return (GlideRequest<TranscodeType>) super.addListener(requestListener);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
    // The given builder starts only if this request fails; null removes an error request set
    // earlier.
    return (GlideRequest<TranscodeType>) super.error(requestBuilder);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> error(@Nullable Object o) {
    // Builds the error request by loading o with a copy of this builder's options; null clears it,
    // like the builder overload does.
    return (GlideRequest<TranscodeType>) super.error(o);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
    // The thumbnail request loads alongside the full request, and its result is shown only until
    // the full one finishes.
    return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilder);
  }

  // Java allows @SafeVarargs only on final, static or private methods, which is why this override
  // is final.
  @SafeVarargs
  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public final GlideRequest<TranscodeType> thumbnail(
          @Nullable RequestBuilder<TranscodeType>... requestBuilders) {
    return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilders);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> thumbnail(
          @Nullable List<RequestBuilder<TranscodeType>> list) {
    return (GlideRequest<TranscodeType>) super.thumbnail(list);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> thumbnail(float thumbSizeMultiplier) {
    // Loads the same model as a thumbnail at this fraction of the target size; values outside 0 to
    // 1 are rejected, and 0.25 on a 400 pixel wide target gives 100 pixels.
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbSizeMultiplier);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Object o) {
    // The model's runtime type selects the loader when the request runs; some typed overloads
    // below also add default options.
    return (GlideRequest<TranscodeType>) super.load(o);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    // A Bitmap model is already in memory, so Glide defaults this load to DiskCacheStrategy.NONE;
    // the Drawable overload does the same.
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable String s) {
    return (GlideRequest<TranscodeType>) super.load(s);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer integer) {
    // For resource ids, Glide adds a signature derived from the context, so the cache key depends
    // on more than the id alone.
    return (GlideRequest<TranscodeType>) super.load(integer);
  }

  @SuppressWarnings({"CheckResult", "deprecation"})
  @Deprecated
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> load(@Nullable URL url) {
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> load(@Nullable byte[] bArr) {
    // Byte arrays default to no disk caching and to skipping the memory cache, unless those
    // options were set earlier in the chain.
    return (GlideRequest<TranscodeType>) super.load(bArr);
  }

  @NonNull
  @Override
  public GlideRequest<TranscodeType> clone() {
    // Copies the builder together with its options, so changes to one leave the other alone, and
    // cloning a locked builder gives an unlocked copy.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
