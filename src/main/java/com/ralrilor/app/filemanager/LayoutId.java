/*
 * Class-level annotation that holds a layout resource id. It is kept at runtime so reflection can
 * read it, and subclasses inherit it.
 */
package com.ralrilor.app.filemanager;

import android.support.annotation.LayoutRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LayoutId {
    @LayoutRes int value();
}
