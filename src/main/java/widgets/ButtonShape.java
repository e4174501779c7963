/*
 * AppointmentButton turns the LEFT, RIGHT and LR cuts into pointed ends on those sides; SQUARE
 * cuts neither end.
 */
package widgets;

/**
 * Outline of a reservation bar: square ends, or an end cut to a point where the reservation runs
 * past the left, the right or both edges of the visible range.
 */
public enum ButtonShape {
    SQUARE, SQUARE_LEFT_CUT, SQUARE_RIGHT_CUT, SQUARE_LR_CUT
}
