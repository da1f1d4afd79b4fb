package com.lannoren.appmakerstorenative.gadgets.events

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.GadgetUpdateService
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsAllAttendsRequest
import com.lannoren.appmakerstorenative.data.network.request.EventsCheckStatusRequest
import com.lannoren.appmakerstorenative.data.network.request.EventsRefusedAttendRequest
import com.lannoren.appmakerstorenative.data.realm.EventStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class EventsDetailFragment : BaseRealmGadgetFragment(), EventsAttendDialogFragment.AttendeeActionsListener,
        EventsStatusAdapter.EventsRefusedListener {

    private var recyclerView: RecyclerView? = null
    private var mAdapter: EventsStatusAdapter? = null
    private var mEventsItem: RealmEventsItem? = null
    private var mMenuItemAddToCalendar: MenuItem? = null

    private var mEventsResults: RealmResults<RealmEventsItem>? = null
    private var mHideAttendButton: Boolean = false
    private var mShowAllUsers: Boolean = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_gadget_events_detail, container, false)
        recyclerView = view.findViewById(R.id.list) as RecyclerView

        initSettings()

        // Runs before the query is built; the transaction runs on a background thread with its own
        // Realm, so it must look rows up again by id instead of using objects from this fragment.
        removeNewStatus()

        initAdapter()

        mEventsResults = realm.where(RealmEventsItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("id", parentId).findAllAsync()

        // Every change to the matching rows reruns setViews, which also resends the status
        // request, so each Realm update costs one network call.
        mEventsResults!!.addChangeListener(RealmChangeListener<RealmResults<RealmEventsItem>> { setViews() })

        return view
    }

    private fun initAdapter() {
        mAdapter = EventsStatusAdapter(activity, mShowAllUsers, mHideAttendButton)
        mAdapter!!.setRefusedListener(this)

        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL))
        recyclerView!!.setAdapter(mAdapter)
    }

    private fun initSettings() {
        gadgetSettings?.let {
            mHideAttendButton = it.isHideAttendButton
            mShowAllUsers = it.isShowAllUsers
        }
    }

    private fun setViews() {
        // Async query: the first callback may arrive with no row yet, so an empty result means the
        // event has not been synced locally rather than that it does not exist.
        if (mEventsResults!!.size > 0) {
            initCurrentSubgadgets()

            // Detached copy so the adapter and calendar intent can read the item after the Realm
            // instance or results change; later edits to the stored row are not reflected until
            // the next change callback.
            mEventsItem = realm.copyFromRealm(mEventsResults!!.first()!!)
            stopProgress(false)
            mAdapter!!.setEventsItem(mEventsItem)
            mAdapter!!.setPeopleCount(mEventsItem!!.attendsCount)
            ActionBarUtils.setTitle(activity, mEventsItem!!.name)

            loadCheckStatusRequest()
        } else {
            // No local row, so a gadget sync is started and the spinner stays up; when the sync
            // writes the row, the change listener fires again and takes the other branch.
            GadgetUpdateService.start(activity, null)

            startProgress()
            initRootSubgadgets()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.events_menu, menu)
        val menuItemAttend = menu!!.findItem(R.id.events_attend)
        mMenuItemAddToCalendar = menu.findItem(R.id.events_add_to_calendar)
        // Exactly one of the two items is shown here; with the attend button hidden there is no
        // invitation step, so adding to the calendar is offered at once.
        if (mHideAttendButton) {
            mMenuItemAddToCalendar!!.setVisible(true)
        } else {
            menuItemAttend.setVisible(true)
        }

        if (RealmUser.isUserTeamMember()) {
            val menuItemEditEvent = menu.findItem(R.id.menu_item_edit_event)
            menuItemEditEvent.setVisible(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> activity.onBackPressed()
            R.id.events_attend -> EventsAttendDialogFragment.newInstance(gadgetId
                    , parentId, this).show(fragmentManager, EventsAttendDialogFragment.TAG)
            R.id.events_add_to_calendar -> addToCalendar()
            R.id.menu_item_edit_event -> editEventItem()
        }

        // Every item counts as handled, including ids not listed here.
        return true
    }

    private fun editEventItem() {
        // Navigation goes through the host activity; with any other host the tap does nothing.
        if (activity is OnGadgetChildFragmentInteractionListener) {
            val fragment = CreateEventFragment.newInstance(gadgetId, parentId)
            (activity as OnGadgetChildFragmentInteractionListener)
                    .onGadgetChildSelected(fragment.javaClass, fragment.arguments, true)
        }
    }

    private fun addToCalendar() {
        // The item is set only after the first non-empty query result, so a tap before that is
        // ignored.
        if (mEventsItem != null) {
            val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mEventsItem!!.startAtMillis)
                    .putExtra(CalendarContract.Events.TITLE, mEventsItem!!.name)
                    .putExtra(CalendarContract.Events.DESCRIPTION, mEventsItem!!.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, mEventsItem!!.address)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            startActivity(intent)
        }
    }

    private fun removeNewStatus() {
        realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val eventStatus = realm.where(EventStatus::class.java)
                        .equalTo("id", parentId)
                        .findFirst()

                if (eventStatus != null) {
                    eventStatus.isNew = false
                }

                // Counted after clearing this event's flag in the same transaction, so the gadget
                // badge already excludes the event being opened. Example: three new events, one
                // opened, count stored as 2.
                val eventsCount = realm.where(EventStatus::class.java)
                        .equalTo("gadgetId", gadgetId)
                        .equalTo("isNew", true).count()
                val gadget = realm.where(RealmGadget::class.java)
                        .equalTo("id", gadgetId).findFirst()
                // Either row may be missing when sync has not run yet; then the flag or the count
                // is simply not written.
                if (gadget != null) {
                    gadget.setEventsCount(eventsCount)
                }
            }
        })
    }

    private fun loadCheckStatusRequest() {
        if (mShowAllUsers) {
            spiceManager.execute(
                    EventsAllAttendsRequest(activity
                            , gadgetId, parentId),
                    object : BaseErrorRequestListener<EventsAllAttendsResponse>(activity) {
                        override fun onRequestSuccess(eventsAllAttendsResponse: EventsAllAttendsResponse) {
                            setData(eventsAllAttendsResponse.eventsCheckGuestStatusResponseList)
                            // Server participant total replaces whatever count was set from the
                            // local item in setViews.
                            mAdapter!!.setPeopleCount(eventsAllAttendsResponse.getParticipants())
                        }
                    })
        } else {
            spiceManager.execute(EventsCheckStatusRequest(activity,
                    gadgetId, parentId),
                    object : BaseErrorRequestListener<EventsCheckGuestStatusResponseList>(activity) {
                        override fun onRequestSuccess(eventsCheckGuestStatusResponses: EventsCheckGuestStatusResponseList) {
                            setData(eventsCheckGuestStatusResponses)
                        }
                    })
        }

    }

    private fun setData(responses: EventsCheckGuestStatusResponseList) {
        for (response in responses) {
            if (response.isInvited) {
                // The menu may not be created yet when the response arrives, so the null check is
                // needed; only the first invited entry matters, hence the break.
                if (mMenuItemAddToCalendar != null) {
                    mMenuItemAddToCalendar!!.setVisible(true)
                }
                break
            }
        }
        mAdapter!!.setData(responses)
    }

    override fun onAttendeeCreated() {
        // Only with auto approval is the attendee counted right away; otherwise, or while the event
        // row has not loaded yet, the count waits for the refreshed list.
        if (mEventsItem?.isAutoApprove == true) {
            if (mMenuItemAddToCalendar != null) {
                mMenuItemAddToCalendar!!.setVisible(true)
            }

            // Local increment so the count changes before the request below returns; in show-all
            // mode that response overwrites it with the server's participant count.
            val peopleCount = mAdapter!!.peopleCount
            mAdapter!!.setPeopleCount(peopleCount + 1)
        }
        loadCheckStatusRequest()
    }

    override fun refusedAttend(response: EventsCheckGuestStatusResponse) {
        val refusedAttendRequest = EventsRefusedAttendRequest(activity,
                gadgetId, response.id)

        spiceManager.execute(refusedAttendRequest,
                object : BaseErrorRequestListener<EventsRefuseAttendResponse>(activity) {
                    override fun onRequestSuccess(eventsRefuseAttendResponse: EventsRefuseAttendResponse) {
                        loadCheckStatusRequest()
                        // Hidden after a refusal; the reloaded list runs setData, which can show
                        // it again only if an entry is still invited.
                        mMenuItemAddToCalendar?.setVisible(false)
                    }
                })
    }

    /**
     * Listeners are removed before the view goes away so a late Realm change does not call
     * setViews on released views.
     */
    override fun onDestroyView() {
        if (mEventsResults != null) {
            mEventsResults!!.removeAllChangeListeners()
        }
        super.onDestroyView()
    }
}
