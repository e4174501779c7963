/*
 * Empty class with one no-argument constructor and no fields.
 */
package o5;

/**
 * Created once while the reservation table is seeded; holds no state.
 */
public class ReservationDefaults
{
    public ReservationDefaults()
        {
        }
}
