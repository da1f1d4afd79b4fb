/*
 * Shows a dialog that signs the user up as an attendee of one event item, collecting name, email
 * and message, plus an optional photo when no user token is stored. newInstance puts the gadget
 * and item ids into the arguments and sets the caller as target fragment, and onCreate reads them
 * back along with the token. onCreateDialog builds the views and validators, and onStart replaces
 * the positive button's click handling so the dialog stays open until validation passes.
 * attendRequest builds form parameters and sends them through the spice manager. On success it
 * notifies the target fragment and dismisses.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsCreateAttendeeRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginUpdateUserInfo
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.ByteArrayOutputStream
import java.util.HashMap

import org.jetbrains.anko.alert

class EventsAttendDialogFragment : BaseDialogFragment() {

    companion object {
        val REQUEST_CODE = 22
        val TAG = "EventsAttendDialogFragment"

        /**
         * The generic bound requires the caller to be both a Fragment and an
         * AttendeeActionsListener, so it can serve as the target fragment that attendRequest's
         * callback later casts to the listener type.
         */
        fun <T> newInstance(gadgetId: Long, itemId: Long, listener: T):
                EventsAttendDialogFragment where T : Fragment, T : AttendeeActionsListener {
            val fragment = EventsAttendDialogFragment()
            fragment.setTargetFragment(listener, REQUEST_CODE)
            val args = Bundle(2)
            args.putLong("gadget_id", gadgetId)
            args.putLong("current_item_id", itemId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set from the ChooseImageHelper result in onActivityResult and cleared by the long-press
     * removal; a non-null value together with a null token is what makes attendRequest attach a
     * photo.
     */
    internal var mImageUri: String? = null
    private var mItemId: Long = 0
    private var mGadgetId: Long = 0
    private var mInflater: LayoutInflater? = null
    /**
     * Read once in onCreate; null hides nothing and shows the photo section, while a value hides
     * it and prefills the fields from the stored user.
     */
    private var mUserToken: String? = null

    private var mEmailView: MaterialEditText? = null
    private var mNameView: MaterialEditText? = null
    private var mMessageView: MaterialEditText? = null

    private var mLayoutPhoto: LinearLayout? = null
    private var mButtonAddPhoto: Button? = null
    internal var mImageViewPhoto: ImageView? = null
    private var mProgressBar: ProgressBar? = null

    private var mValidator: MaterialEditTextMassValidator? = null
    private var mChooseImageHelper: ChooseImageHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched here so onCreateDialog can inflate the layout before any dialog exists.
        mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Missing arguments fall back to -1, and the item id is sent as event[event_id] without
        // further checks.
        mItemId = arguments.getLong("current_item_id", -1)
        mGadgetId = arguments.getLong("gadget_id", -1)
        mUserToken = UserToken.getStaticToken()
        // The helper is given this fragment, and both result callbacks below forward to it, so
        // image selection can finish after a permission prompt or a picker activity.
        mChooseImageHelper = ChooseImageHelper(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mChooseImageHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Inflated with a null root because the builder's setView attaches the layout to the
        // dialog.
        val view = mInflater!!.inflate(R.layout.fragment_gadget_events_attend, null)

        mNameView = view.findViewById(R.id.events_name) as MaterialEditText
        mEmailView = view.findViewById(R.id.events_email) as MaterialEditText
        mLayoutPhoto = view.findViewById(R.id.events_layout_photo) as LinearLayout
        mButtonAddPhoto = view.findViewById(R.id.events_button_add_photo) as Button
        mImageViewPhoto = view.findViewById(R.id.events_image_view_photo) as ImageView
        mMessageView = view.findViewById(R.id.events_message) as MaterialEditText
        mProgressBar = view.findViewById(R.id.progressBar) as ProgressBar

        // Create and set validator
        mValidator = MaterialEditTextMassValidator()

        // One EmptyValidator instance is registered for both name and email; email also gets an
        // EmailValidator.
        val notEmptyValidator = MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        mValidator!!.add(mEmailView, notEmptyValidator)
        mValidator!!.add(mEmailView, MaterialEditTextMassValidator.EmailValidator(
                getString(R.string.formvalidations_not_email)))
        mValidator!!.add(mNameView, notEmptyValidator)

        mButtonAddPhoto!!.setOnClickListener { mChooseImageHelper?.selectImage() }

        // Without a token, the photo picker is shown and name gets focus; with a token, the photo
        // row is hidden and message gets focus.
        if (mUserToken == null) {
            mLayoutPhoto!!.visibility = View.VISIBLE
            mNameView!!.requestFocus()
        } else {
            mLayoutPhoto!!.visibility = View.GONE
            mMessageView!!.requestFocus()

            // Starts a user refresh through the spice manager; the fields are then filled from the
            // locally stored RealmUser and stay empty if none is found.
            LoginUpdateUserInfo(activity, spiceManager).updateUserFromServer()
            val user = RealmUser.getUser()
            if (user != null) {
                mEmailView!!.setText(user.email)
                mNameView!!.setText(user.login)
            }
        }

        // A long press asks for confirmation before clearing the photo; returning false leaves the
        // long-click unconsumed.
        mImageViewPhoto!!.setOnLongClickListener {
            activity.alert(R.string.events_remove_photo) {
                positiveButton(android.R.string.ok) {
                    mImageUri = null
                    mImageViewPhoto!!.setImageDrawable(null)
                    changeButtonAvatarTitle()
                }

                negativeButton(android.R.string.cancel) {
                }
            }.show()

            false
        }

        // The positive button gets no listener here because a builder listener would dismiss the
        // dialog on every click; onStart installs the real handler once the button exists.
        builder.setPositiveButton(R.string.events_attend, null)
                .setNegativeButton(R.string.events_cancel) { _, _ -> }
                .setView(view)
                .setTitle(R.string.events_attend)

        return builder.create()
    }

    /**
     * The button label says add when no photo is chosen and change once mImageUri is set.
     */
    internal fun changeButtonAvatarTitle() {
        mButtonAddPhoto!!.text = getString(if (mImageUri == null)
            R.string.events_add_photo
        else
            R.string.events_change_photo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker leaves the previous photo and label unchanged.
        if (Activity.RESULT_OK == resultCode) {
            mImageUri = mChooseImageHelper!!.onActivityResult(requestCode, data)
            Glider.show(activity, mImageUri, mImageViewPhoto)
            changeButtonAvatarTitle()
        }
    }

    override fun onStart() {
        super.onStart()

        // Dialog buttons exist only after the dialog is shown, which is why this lookup happens in
        // onStart rather than in onCreateDialog.
        val dialog = dialog as AlertDialog?
        if (dialog != null) {
            val positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
            if (positiveButton != null) {
                positiveButton.setOnClickListener {
                    // When validation fails, no request is sent and the dialog stays open.
                    if (mValidator!!.validate())
                        attendRequest()
                }
            }
        }
    }

    /**
     * Reads the form, adds the event id and a device id, optionally adds a base64 photo, then
     * posts everything as one attendee-creation request for mGadgetId.
     */
    private fun attendRequest() {
        val fullName = mNameView!!.text.toString()
        val email = mEmailView!!.text.toString()
        val message = mMessageView!!.text.toString()
        val deviceId = AndroidIdDeviceParameter.generateAndroidId(activity)

        // Create map of parameters
        val map = HashMap<String, String>()
        map.put("event[attendee][email]", email)
        map.put("event[attendee][fullname]", fullName)
        map.put("event[attendee][message]", message)
        map.put("event[event_id]", mItemId.toString())
        map.put("event[uuid]", deviceId)

        // Create bitmap and convert it to base64
        if (mUserToken == null && mImageUri != null) {
            val bitmap = BitmapUtils.resizeAndCrop(mImageUri, 512, 512)
            if (bitmap != null) {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                map.put("event[attendee][photo_base64]",
                        Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT))
            }
        }

        // The progress bar stays visible until onRequestFinished hides it, whatever the outcome.
        mProgressBar!!.visibility = View.VISIBLE
        getSpiceManager().execute(EventsCreateAttendeeRequest(mGadgetId, map),
                object : BaseErrorRequestListener<Void>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        mProgressBar?.visibility = View.GONE

                        val target = targetFragment
                        // The dialog closes only on success while the fragment is still added. A
                        // target that is not an AttendeeActionsListener keeps it open. On failure
                        // it stays open for another try, and error reporting is left to
                        // BaseErrorRequestListener.
                        if (success && isAdded && (target == null || target is AttendeeActionsListener)) {
                            val listener = target as AttendeeActionsListener?
                            listener?.onAttendeeCreated()

                            dialog.dismiss()
                        }
                    }
                })
    }

    /**
     * Implemented by the target fragment so it hears about a created attendee only after the
     * server call succeeds.
     */
    interface AttendeeActionsListener {

        fun onAttendeeCreated()
    }
}
