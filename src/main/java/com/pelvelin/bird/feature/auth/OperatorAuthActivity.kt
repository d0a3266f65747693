/*
 * Operator step in two stages: the user picks a phone contact and a relation, and the presenter
 * saves them as the emergency contact. Only after the server accepts it does the screen start
 * EvnerelAuth's operator check with the logged-in user's details. The check's outcome becomes a
 * toast and the activity result, and the screen then finishes.
 */
package com.pelvelin.bird.feature.auth

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import com.evnerel.auth.base.interfaces.NotifyT
import com.evnerel.auth.data.entity.AuthStatus
import com.evnerel.auth.output.EvnerelAuth
import com.pelvelin.bird.R
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.entity.EmergencyContact
import com.pelvelin.bird.data.entity.LocalContact
import com.pelvelin.bird.utils.SingleToast

/**
 * Picks an emergency contact from the phone's contacts, sends it, then runs the operator (carrier) check.
 */
class OperatorAuthActivity : BaseActivity(), AuthContract.OperatorAuthView, View.OnClickListener {

    private val mOperatorAuthPresenter: AuthContract.OperatorAuthPresenter by lazy { OperatorAuthPresenter(this) }

    private lateinit var lvContacts: ListView

    private lateinit var spRelation: Spinner

    override fun getLayoutId() = R.layout.activity_operator_auth

    override fun initView() {
        lvContacts = findViewById(R.id.lv_operator_auth_contacts)
        spRelation = findViewById(R.id.sp_operator_auth_relation)
        // Contacts are read once, synchronously, when the screen is built; the query needs the
        // contacts permission, and a null cursor leaves the list empty.
        lvContacts.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, readContacts())
        findViewById<View>(R.id.btn_operator_auth_submit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val position = lvContacts.checkedItemPosition
        // INVALID_POSITION means no row is checked, so nothing is sent.
        if (position == ListView.INVALID_POSITION) {
            SingleToast.showToast(R.string.contact_empty)
            return
        }
        val contact = lvContacts.getItemAtPosition(position) as LocalContact
        // A contact with no display name is sent with an empty name; the relation is the spinner's
        // current item as text.
        mOperatorAuthPresenter.saveEmergencyContact(
                EmergencyContact(contact.name ?: "", contact.phone, spRelation.selectedItem.toString()))
    }

    override fun onEmergencyContactSaved() {
        // User info comes from CoreData, which RealNameAuthPresenter.getUserInfo fills; without it
        // the operator check is silently not started.
        val userInfo = CoreData.INSTANCE.userInfo ?: return
        EvnerelAuth.startAuthOperator(this, object : NotifyT<AuthStatus> {
            override fun notifyT(status: AuthStatus?) {
                // Only AUTH_SUCCESS counts as passing; AUTH_FAIL, AUTH_CANCEL, AUTH_UNKNOW and a
                // null status all finish with RESULT_CANCELED.
                val success = status == AuthStatus.AUTH_SUCCESS
                SingleToast.showToast(if (success) R.string.auth_success else R.string.auth_failed)
                setResult(if (success) RESULT_OK else RESULT_CANCELED)
                finish()
            }
        }, CoreData.INSTANCE.userId.toString(), userInfo.userName, userInfo.userIdCard, userInfo.phone, null)
    }

    private fun readContacts(): List<LocalContact> {
        val contacts = ArrayList<LocalContact>()
        contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
            // Columns 0 and 1 follow the projection order: display name, then number.
            while (it.moveToNext()) contacts.add(LocalContact(it.getString(0), it.getString(1)))
        }
        return contacts
    }
}
