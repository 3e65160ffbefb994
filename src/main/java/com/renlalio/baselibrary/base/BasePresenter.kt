/*
 * Keeps the bound view from attachView until detachView sets it back to null.
 */
package com.renlalio.baselibrary.base

abstract class BasePresenter<V:BaseView> {

    private var mvpView:BaseView? = null

    /**
     * @description 绑定view，一般在初始化中调用该方法
     */
    open fun attachView(view: BaseView) {
        this.mvpView = view
    }

    /**
     * @description 解除绑定view，一般在onDestroy中调用
     */
    open fun detachView() {
        this.mvpView = null
    }

}
