/*
 * Subclasses AppGlideModule without overriding anything, so every inherited default applies.
 */
package kr.ne.pridania;

import com.bumptech.glide.module.AppGlideModule;

public class MyGlideModule extends AppGlideModule {

}
