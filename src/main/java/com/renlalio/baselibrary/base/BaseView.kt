/*
 * Marker type that presenters bind and activities supply as their view.
 */
package com.renlalio.baselibrary.base

interface BaseView
