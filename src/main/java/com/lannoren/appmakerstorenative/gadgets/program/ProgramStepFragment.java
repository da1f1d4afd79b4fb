package com.lannoren.appmakerstorenative.gadgets.program;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.entity.program.Participation;
import com.lannoren.appmakerstorenative.data.entity.program.Step;

/**
 * The program step screen is not part of this tree; only the data it opens with is.
 */
public class ProgramStepFragment {

    /**
     * A calendar entry with the program step and participation it is linked to.
     */
    public static class CalendarDataWrapper {

        /**
         * Set once in the constructor. Nothing here checks the three values for null.
         */
        private final Step step;
        private final Participation participation;
        private final CalendarDataModel.CalendarData calendarData;

        public CalendarDataWrapper(Step step, Participation participation,
                                   CalendarDataModel.CalendarData calendarData) {
            this.step = step;
            this.participation = participation;
            this.calendarData = calendarData;
        }

        public Step getStep() {
            return step;
        }

        public Participation getParticipation() {
            return participation;
        }

        public CalendarDataModel.CalendarData getCalendarData() {
            return calendarData;
        }
    }
}
