/*
 * Mutable holder for one service choice of a reservation: the id is fixed, while quantity and
 * price can change after creation.
 */
package model;

/**
 * One service picked for a reservation: service id, quantity and unit price (-1 = the service's
 * own stored price).
 */
public class SelectedService
{
    private final long serviceId;
    private int quantity;
    /**
     * The constructor and the setter store the price as given, -1 included, without checking it.
     */
    private double price;

    public SelectedService(long id, int count, double price)
        {
        this.serviceId = id;
        this.quantity = count;
        this.price = price;
        }

    public long getServiceId()
        {
        return serviceId;
        }

    public int getQuantity()
        {
        return quantity;
        }

    public void setQuantity(int quantity)
        {
        this.quantity = quantity;
        }

    public double getPrice()
        {
        return price;
        }

    public void setPrice(double price)
        {
        this.price = price;
        }
}
