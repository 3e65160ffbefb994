/*
 * Binds the presenter to the activity lifecycle: it attaches mvpView after the base onCreate and
 * detaches it after the base onDestroy.
 */
package com.renlalio.baselibrary.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class BaseMvpActivity<P : BasePresenter<V>, V : BaseView>(contentLayoutId: Int = 0) :
    AppCompatActivity(contentLayoutId) {

    /**
     * Built by initMvpPresenter on first access, which is the attach call in onCreate.
     */
    protected val presenter : P by lazy { initMvpPresenter() }
    protected abstract fun initMvpPresenter() : P
    protected abstract val mvpView : V

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attachView(mvpView)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

}
