/*
 * Shows the membership purchase screen: it loads VIP plans into a horizontal list, lets the user
 * pick a plan and Alipay or WeChat, and starts payment either through OpenMemberViewModel or, for
 * WeChat on the lakala channel, through a cached LakalaPay. The isAsk flag is the shared state
 * that decides whether the overridden finish() closes the screen or first shows a retention
 * dialog. Payment success, a successful trial, and showing or dismissing any retention dialog all
 * set it. A three-minute discount window, started the first time the discount dialog shows and
 * stored in SPUtil, cuts every plan price by 5% while it runs.
 */
package com.renlalio.location.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.forEach_
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.VipItemAdapter
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.media.LakalaPay
import com.renlalio.location.media.OpenMemberViewModel
import com.zfc.findlocation.wxapi.WXPayEntryActivity
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new)
    ,CoroutineScope by MainScope() {

    /**
     * Once true, finish() goes straight to super.finish(); until then each finish() call shows a
     * retention dialog instead of closing.
     */
    private var isAsk = false

    /**
     * Defaults to Alipay, matching the prompt text and the selected row set in onCreate.
     */
    private var payType = PayType.ali
    /**
     * Seeded with one default plan so that index 0 resolves before the server list arrives;
     * getList replaces it.
     */
    private val vipList = MutableLiveData<List<VipList>>(listOf(VipList()))
    private val adapter by lazy {
        VipItemAdapter()
    }
    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }
    private val viewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }
    /**
     * Built on demand by getLakalaPay and kept for later payments; stays null while there is no
     * logged-in user.
     */
    private var lakalaPay:LakalaPay<UserInfo2>? = null
    private val successDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setPadding(0,0,0, 0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener {
                // Calls the base finish directly, so the retention checks in the overridden
                // finish() are skipped after a payment.
                super.finish()
            }
        }
    }
    private val discountDialog by lazy {
        createDialog(this, R.layout.dialog_discount).apply {
            findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
                dismiss()
                // The show listener has already set isAsk, so this finish() reaches super.finish()
                // instead of reopening a dialog.
                this@OpenMemberActivity.finish()
            }
            findViewById<TextView>(R.id.getAndPay).setOnClickListener {
                startPay(payType)
                dismiss()
            }
            var job: Job? = null
            setOnShowListener {
                isAsk = true
                // The first show calls getDiscountStartTime, which stores the current time, so the
                // delay is about 180000 ms; if the stored start was 60000 ms ago, the delay is
                // 120000 ms. A window that has already expired gives a non-positive delay, which
                // returns at once.
                job = this@OpenMemberActivity.launch {
                    // Withdraw the offer once the discount period has run out
                    delay(getDiscountStartTime() + DISCOUNT_TERM_TIME * 1000 - System.currentTimeMillis())
                    dismiss()
                }
            }
            // Cancelling the timer on dismissal means a later show starts a fresh countdown
            // against the same stored start time.
            setOnDismissListener {
                job?.cancel()
            }
        }
    }
    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            setOnDismissListener {
                // Only the first leave attempt shows this tip; after it is dismissed, the next
                // finish() closes the screen.
                isAsk = true
            }
        }
    }
    private var currentInfo: UserInfo2? = null

    enum class PayType(val type:String) {
        ali("ALI"),
        wx("WX")
    }

    /**
     * Deselects both payment rows, then the when yields the row for the chosen type, which becomes
     * the only selected one, and updates the pay-button prompt.
     */
    @SuppressLint("SetTextI18n")
    private fun setPayType(payType: PayType) {
        this.payType = payType
        arrayOf(
            findViewById<LinearLayout>(R.id.wechat),
            findViewById<LinearLayout>(R.id.alipay)
        ).forEach {
            it?.isSelected = false
        }
        when(payType) {
            PayType.ali -> {
                findViewById<TextView>(R.id.payTypTip).text = "立即支付宝支付"
                findViewById<LinearLayout>(R.id.alipay)
            }
            PayType.wx -> {
                findViewById<TextView>(R.id.payTypTip).text = "立即微信支付"
                findViewById<LinearLayout>(R.id.wechat)
            }
        }?.isSelected = true
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
        findViewById<TextView>(R.id.payTypTip).text = "立即支付宝支付"
        Glide.with(findViewById<ImageView>(R.id.topGif)).load(R.drawable.ic_open_vip_top).into(findViewById<ImageView>(R.id.topGif))
        currentInfo = UserInfo2.userInfo
        Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(findViewById<ImageView>(R.id.laveMessage))
        // A null user opens PhoneLoginActivity on top of this screen without closing it; otherwise
        // the latest user info is kept in currentInfo.
        UserInfo2.observe(this) {
            if(it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }
        (when(payType) {
            PayType.ali -> {
                findViewById<LinearLayout>(R.id.alipay)

            }
            PayType.wx -> {
                findViewById<LinearLayout>(R.id.wechat)
            }
        })?.isSelected = true

        initListener()

        // On each plan selection, clears the highlight on every row, logs a statistic for indices
        // 0 to 3 only, and shows that plan's price; for example, a 78 plan during the discount
        // window shows ￥74.1.
        adapter.currentIndex.observe(this) { index ->
            findViewById<RecyclerView>(R.id.vipListView).forEach_ {
                it.findViewById<ConstraintLayout>(R.id.cha)?.isSelected = false
            }
            when(index) {
                0 -> {clickStatistics(BaseConstant.s30004_click_permanent)}
                1 -> {clickStatistics(BaseConstant.s30001_click_12months)}
                2 -> {clickStatistics(BaseConstant.s30002_click_6months)}
                3 -> {clickStatistics(BaseConstant.s30003_click_1months)}
            }
            val plan = vipList.value?.get(index)
            if (plan != null) {
                findViewById<TextView>(R.id.payNum).text = "￥${plan.now_price}"
            }
        }

        // The vipList observer below is registered after this call, but LiveData delivers its
        // current value on observe, so the adapter still receives the list.
        getList()

        findViewById<RecyclerView>(R.id.vipListView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.vipListView).adapter = adapter
        findViewById<RecyclerView>(R.id.vipListView).itemAnimator = null
        vipList.observe(this) {
            adapter.setData(it)
        }

        findViewById<ViewAnimator>(R.id.viewAnimator).setOutAnimation(this, R.anim.slide_out_up)
        findViewById<ViewAnimator>(R.id.viewAnimator).setInAnimation(this, R.anim.slide_in_down)
        // Advances the ViewAnimator every 1.5 s without end; it stops only when the scope is
        // cancelled in onDestroy.
        launch {
            delay(1500)
            while (true) {
                findViewById<ViewAnimator>(R.id.viewAnimator).showNext()
                delay(1500)
            }
        }

        // Pulses the pay button forever, playing the animation forward and then in reverse.
        val animation = AnimationUtils.loadAnimation(this, R.anim.pay_btn)
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        findViewById<LinearLayoutCompat>(R.id.toPay).startAnimation(animation)

        OpenMemberViewModel.getWePaySwitch()
        OpenMemberViewModel.weChatPayType.observe(this) {
            // When the switch reports no WeChat, the row is hidden and the selection is forced
            // back to Alipay, so payType cannot stay on WeChat.
            if (it == OpenMemberViewModel.WeChatType.not) {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.GONE
                setPayType(PayType.ali)
            } else {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.VISIBLE
            }
        }
    }
    private fun initListener() {
        // The trial button appears only when the free-trial switch is on.
        findViewById<TextView>(R.id.tryUse).visibility = if(PagerEnum.freetrialSwitch.state) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            PagerEnum.tryTrial { success, _ ->
                if (success) {
                    isAsk = true
                    // isAsk is set first, so this finish() closes the screen instead of offering a
                    // dialog.
                    finish()
                }
            }
        }

        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            setPayType(PayType.wx)
            clickStatistics(BaseConstant.s30005_wechatpay_click)
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            setPayType(PayType.ali)
            clickStatistics(BaseConstant.s30006_alipay_click)
        }

        findViewById<LinearLayoutCompat>(R.id.toPay).setOnClickListener {
            startPay(payType)
        }
        // The WeChat result is shared LiveData; after a success it is reset to false, so a later
        // observation does not show the success dialog again.
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if(it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }
    /**
     * Returns the cached instance if there is one; otherwise builds one from the current user and
     * wires its success callback to the success dialog. With no user it returns null, so the next
     * call tries again.
     */
    private fun getLakalaPay(): LakalaPay<UserInfo2>? {
        return lakalaPay ?: run {
            val logic = UserInfo2.userInfo
            if(logic == null) {
                lakalaPay = null
            } else {
                lakalaPay = LakalaPay(this, logic )
                lakalaPay?.setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
            lakalaPay
        }
    }
    private fun startPay(payType: PayType) {
        // Falls back to the first plan when nothing has been selected yet.
        val position = adapter.currentIndex.value ?: 0
        val clickBean = vipList.value?.get(position)
        if(clickBean != null) {
            val payBean = viewModel.getPayBean(this, clickBean, payType)
            // WeChat on the lakala channel goes through LakalaPay and returns early; every other
            // case uses the view model's combined WeChat/Alipay call with separate success and
            // error callbacks.
            if(payType == PayType.wx && OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala) {
                // The lambda refreshes the visitor login, then reports whether the current user's
                // VIP expiry differs from that of the user it is given.
                getLakalaPay()?.startWxPay(payBean) { UserInfo2.visitorLogin(); UserInfo2.userInfo?.user_vipExpire != it.user_vipExpire }
                return
            }
            viewModel.payByWxOrAli2(payBean,payType, this,{
                isAsk = true
                successDialog.show()
            }) {
                toast(this,it)
            }
        } else {
            // Reached when there is no plan at the chosen position.
            toast(this, "服务异常")
        }
    }

    /**
     * The constructor's now_price is a plain parameter copied into the property by init, so the
     * 0.01f initializer never survives construction.
     */
    class VipList(
        now_price: Float = 78f ,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500,
        var level: Int = 4
    ) {
        /**
         * The getter applies the 5% cut while isRunDiscount holds and limits the result to two
         * fraction digits by formatting and parsing it back; for example, 98 becomes 93.1.
         */
        var now_price: Float = 0.01f
            get() {
                return when(arrayOf("13800000001","13800000002").contains(UserInfo2.userInfo?.user_mobile)) {
                    true -> {
                        field
                    }
                    else -> {
                        field
                    }
                }.let { it * if(isRunDiscount()) .95f else 1f }.let { result ->
                    val numberFormat = NumberFormat.getNumberInstance()
                    numberFormat.maximumFractionDigits = 2
                    numberFormat.format(result).toFloat()
                }
            }

        init {
            this.now_price = now_price
        }
    }
    /**
     * The discount start time is kept in SPUtil, so the window survives restarts of the screen and
     * the app.
     */
    companion object {

        private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"
        /**
         * The first call stores now as the start and returns it; every later call returns the
         * stored value, so the window is fixed from its first use.
         */
        fun getDiscountStartTime(): Long {
            val longDefaultZero = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            return if(longDefaultZero == 0L) {
                val now = System.currentTimeMillis()
                SPUtil.getInstance().putLong(DISCOUNT_START_TIME_KEY, System.currentTimeMillis())
                now
            } else {
                longDefaultZero
            }
        }
        /**
         * Seconds in the discount window; multiplied by 1000 it gives 180000 ms.
         */
        private const val DISCOUNT_TERM_TIME: Int = 60 * 3
        /**
         * True before the window has started and while it runs. For example, with the start at
         * 1000000 and now at 1100000, 1180000 > 1100000 gives true.
         */
        private fun isHaveDiscount(): Boolean {
            val longDefaultZero = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            return if(longDefaultZero == 0L) {
                true
            } else {
                (longDefaultZero + DISCOUNT_TERM_TIME * 1000) > System.currentTimeMillis()
            }
        }
        /**
         * Unlike isHaveDiscount, this is false before the window starts, so prices are cut only
         * after the discount dialog has been shown.
         */
        private fun isRunDiscount(): Boolean {
            val longDefaultZero = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            return if(longDefaultZero == 0L) {
                false
            } else {
                (longDefaultZero + DISCOUNT_TERM_TIME * 1000) > System.currentTimeMillis()
            }
        }
    }
    /**
     * Until isAsk is set, closing is intercepted: the discount dialog is offered while a discount
     * is available, then the pay tip if the alert switch is on, and otherwise a bottom dialog.
     */
    override fun finish() {
        if(!isAsk) {
            clickStatistics(BaseConstant.s30010_callback)
            if(isHaveDiscount()) {
                discountDialog.show()
            } else if(PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                // This dialog is built anew on each call. Cancel closes the screen directly, while
                // confirm only dismisses it, and the dismissal sets isAsk so the next finish()
                // closes.
                val dialog = Dialog(this).apply {
                    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    window?.decorView?.setPadding(0,0,0, 0)
                    window?.setGravity(Gravity.BOTTOM)
                    window?.setLayout( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT)
                    setContentView(R.layout.dialog_open_member_new)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics(BaseConstant.s30011_callback_exit)
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics(BaseConstant.s30012_callback_opening)
                        dismiss()
                    }
                    setOnDismissListener {
                        isAsk = true
                    }
                }
                dialog.show()
            }
        } else {
            super.finish()
        }
    }

    /**
     * The loading dialog stays up until either callback runs; a successful result replaces
     * vipList, which reaches the adapter through the observer set in onCreate.
     */
    private fun getList() {
        loadingDialog.show()
        viewModel.getList ( {
            loadingDialog.dismiss()
            vipList.value = it
        },{
            loadingDialog.dismiss()
            toast(this,it)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope, stopping the animator ticker and any running discount timer.
        cancel()
    }
}
