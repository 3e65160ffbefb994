package com.renlalio.baselibrary.ui

/**
 * 协议类型，名称经 Intent 传给 AgreementContentActivity
 */
enum class AgreementType {
    fuwu
}
