/*
 * A Parcelable item bean whose getType gives adapters an int type.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.os.Parcelable;

import androidx.annotation.Keep;

import com.torbedor.iReader.reject.VersionCode;

@VersionCode(20410)
@Keep
public interface IHolderBean extends Parcelable {
    int getType();
}
