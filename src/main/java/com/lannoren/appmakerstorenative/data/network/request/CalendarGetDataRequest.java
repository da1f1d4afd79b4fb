/*
 * Gathers what is needed to show one calendar entry inside a program step: the entry itself, the
 * participation it is linked to, and the step whose form holds the linked element. It makes three
 * service calls in order, reads the program gadget's id from Realm between them, and returns all
 * three in one wrapper.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.entity.program.FormElement;
import com.lannoren.appmakerstorenative.data.entity.program.Participation;
import com.lannoren.appmakerstorenative.data.entity.program.Step;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.program.ProgramStepFragment;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

/**
 * Calendar data get request by id
 */
public class CalendarGetDataRequest extends RetrofitSpiceRequest<ProgramStepFragment.CalendarDataWrapper,
        LannorenApi> {

    private long addedWidgetId;
    private long calendarDataId;

    public CalendarGetDataRequest(long addedWidgetId, long calendarDataId) {
        super(ProgramStepFragment.CalendarDataWrapper.class, LannorenApi.class);
        this.calendarDataId = calendarDataId;
        this.addedWidgetId = addedWidgetId;
    }

    @Override
    public ProgramStepFragment.CalendarDataWrapper loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);

        Step step = null;
        CalendarDataModel.CalendarData calendarData = getService().calendarGetData(addedWidgetId, calendarDataId);

        Realm realm = Realm.getDefaultInstance();
        RealmGadget gadget = realm.where(RealmGadget.class).equalTo("key", "program").findFirst();
        // With no gadget keyed "program", 0 is used as the program widget id and is still sent to
        // the service.
        long addedWidgetProgramId = gadget != null ? gadget.getId() : 0L;
        // Realm is closed before the next network calls, so only the copied id is used after this
        // point.
        realm.close();

        // Get parent participation
        Participation participation = getService().getProgramParticipation(addedWidgetProgramId, calendarData.calendarLinkedTo.participationId);

        // Get program steps and search for step with proper id
        for (Step item : getService().getProgramDetails(addedWidgetProgramId, participation.programData.id, null).steps) {
            for (FormElement element : item.formElements) {
                // The scan does not stop at a match: if several steps hold the element the last
                // one wins, and if none does, step stays null in the wrapper.
                if (element.id == calendarData.calendarLinkedTo.elementId) {
                    step = item;
                }
            }
        }

        // return wrapper containing step, participation and calendar data
        return new ProgramStepFragment.CalendarDataWrapper(step, participation, calendarData);
    }

}
