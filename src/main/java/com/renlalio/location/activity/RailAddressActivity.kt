/*
 * Lists the rail addresses of one user passed in as JSON, and lets the viewer add, open or delete
 * them. The ViewSwitcher holds the RecyclerView and a second view shown when there is nothing to
 * list. Each path that changes the data checks which child is visible and calls showNext only when
 * the wrong one is up. A request through RailAddressViewModel is made only when both the passed
 * user and the UserInfo2 login info are present, and results come back through success and failure
 * callbacks. Adding and tapping an item both open AddAddressActivity with one request code, and a
 * RESULT_OK return reloads the list.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.RailAddressAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.RailAddressViewModel

class RailAddressActivity : AppCompatActivity(R.layout.activity_rail_address) {

    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        /**
         * The user travels as a Gson JSON string under USER_INFO_KEY, which userBean parses back.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent {
            return Intent(context, RailAddressActivity::class.java).apply {
                this.putExtra(USER_INFO_KEY, Gson().toJson(userBean))
            }
        }

        /**
         * 添加电子围栏　跳转到　添加地址页面识别的 请求码
         */
        private const val ADD_ADDRESS_CODE = 903
    }

    /**
     * This is null when the extra is missing or the JSON cannot be parsed. Adding, deleting and
     * refreshing then do nothing.
     */
    private val userBean: UserBean? by lazy {
        intent?.getStringExtra(USER_INFO_KEY)?.let {
            try {
                Gson().fromJson(it, UserBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    private val railAddressViewModel: RailAddressViewModel by lazy {
        ViewModelProvider(this)[RailAddressViewModel::class.java]
    }

    internal val railAddressAdapter: RailAddressAdapter by lazy {
        RailAddressAdapter()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.addressRecycler).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = railAddressAdapter
        }
        initListener()

        // Each value this observer receives sets the screen state. A missing userBean or a null
        // value clears the adapter and leaves the list view, while a non-null value reloads
        // through refresh.
        UserInfo2.observe(this) {
            userBean?.let { userBeanNoNull ->
                if (it == null) {
                    railAddressAdapter.setData(listOf())
                    if (findViewById<ViewSwitcher>(R.id.addressViewSwitcher)
                            .currentView == findViewById<RecyclerView>(R.id.addressRecycler)
                    ) {
                        findViewById<ViewSwitcher>(R.id.addressViewSwitcher).showNext()
                    }
                } else {
                    refresh()
                }
            } ?: run {
                railAddressAdapter.setData(listOf())
                if (findViewById<ViewSwitcher>(R.id.addressViewSwitcher).currentView == findViewById<RecyclerView>(
                        R.id.addressRecycler
                    )
                ) {
                    findViewById<ViewSwitcher>(R.id.addressViewSwitcher).showNext()
                }
                return@observe
            }

        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.addAddress).setOnClickListener {
            userBean?.let {
                startActivityForResult(
                    AddAddressActivity.getIntent(this, it),
                    ADD_ADDRESS_CODE
                )
            }

        }
        // The tapped item is passed as a third argument to the same screen, under the same request
        // code, so a successful return also reloads.
        railAddressAdapter.clickItem = {
            startActivityForResult(
                AddAddressActivity.getIntent(this, userBean!!, it),
                ADD_ADDRESS_CODE
            )
        }

        // A confirmation dialog comes first. The request needs the item id, the viewer's user_id
        // and the listed user's user_id, and is skipped when either user is null. The dialog
        // closes right after the request starts, whatever its outcome.
        railAddressAdapter.deleteAction = {
            AlertDialog.Builder(this).apply {
                setMessage("确定要删除该条提醒吗？")
                setPositiveButton("确定") { dialog, _ ->
                    userBean?.let { bean ->
                        UserInfo2.userInfo?.let { userInfo ->
                            railAddressViewModel.requestDeleteRail(
                                it.id,
                                userInfo.user_id,
                                bean.user_id,
                                {
                                    // The item is removed locally instead of reloading the list.
                                    // The lambda switches away from the list if the list is still
                                    // the visible child.
                                    railAddressAdapter.removeItem(it) {
                                        if (findViewById<ViewSwitcher>(R.id.addressViewSwitcher).currentView == findViewById<RecyclerView>(
                                                R.id.addressRecycler
                                            )
                                        ) {
                                            findViewById<ViewSwitcher>(R.id.addressViewSwitcher).showNext()
                                        }
                                    }
                                    this@RailAddressActivity.toast("删除成功")
                                }, { msg: String ->
                                    this@RailAddressActivity.toast(msg)
                                })
                        }
                    }
                    dialog.dismiss()
                }
                setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
            }.show()
        }
    }

    /**
     * Does nothing unless both the passed user and the login info exist.
     */
    private fun refresh() {
        userBean?.let {
            UserInfo2.userInfo?.let { userInfo ->
                railAddressViewModel.requestRailList(
                    userInfo.user_id,
                    it.user_id,
                    {
                        railAddressAdapter.setData(it)
                        // The xor of "list empty" and "list view hidden" is true only when the
                        // wrong child shows. Empty while the list shows gives true xor false, so
                        // it switches. Items while the other view shows gives false xor true, so
                        // it switches. Empty while the other view shows gives true xor true, so it
                        // stays.
                        if (it.isEmpty().xor(
                                findViewById<ViewSwitcher>(R.id.addressViewSwitcher)
                                    .currentView != findViewById<RecyclerView>(R.id.addressRecycler)
                            )
                        ) {
                            findViewById<ViewSwitcher>(R.id.addressViewSwitcher).showNext()
                        }

                    }, { msg: String ->
                        railAddressAdapter.setData(listOf())
                        // A failure is handled like an empty result: the adapter is cleared and
                        // the other view is brought up.
                        if (findViewById<ViewSwitcher>(R.id.addressViewSwitcher).currentView == findViewById<RecyclerView>(
                                R.id.addressRecycler
                            )
                        ) {
                            findViewById<ViewSwitcher>(R.id.addressViewSwitcher).showNext()
                        }
                    })
            }
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the add-address request code is handled, and only RESULT_OK reloads. A cancelled
        // return leaves the list as it was.
        when (requestCode) {
            ADD_ADDRESS_CODE -> {
                if (resultCode == RESULT_OK) {
                    refresh()
                }
            }
        }
    }
}
