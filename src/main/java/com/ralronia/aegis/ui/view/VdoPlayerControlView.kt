/*
 * Exposes the base control view as a public view with the usual view constructors; its one
 * override passes the parameters generator straight to the base class.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView

/**
 * A view for controlling VdoPlayer instances.
 */
class VdoPlayerControlView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : VdoPlayerBaseControlView(context, attrs, defStyleAttr) {

    override fun setVdoParamsGenerator(vdoParamsGenerator: VdoParamsGenerator?) {
        super.setVdoParamsGenerator(vdoParamsGenerator)
    }

}
