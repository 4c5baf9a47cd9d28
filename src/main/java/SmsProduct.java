/**
 * Holds one product's billing values: send number, description, title, price, count, and an
 * optional free number and code. The package-private setters let same-package code fill it, and
 * the public getters serve SmsCanvas and SendThread. SmsCanvas gives the product a free first
 * message when getFreeNumber and getFreeCode are both non-null.
 */
public final class SmsProduct
{
    private String freeNumber;
    private String freeCode;
    private String sendNumber;
    private String description;
    private String title;
    private int price;
    private int count;
    public final int getPrice()
    {
        return price;
    }
    public final String getDescription()
    {
        return description;
    }
    public final String getSendNumber()
    {
        return sendNumber;
    }
    public final int getCount()
    {
        return count;
    }
    public final String getFreeCode()
    {
        return freeCode;
    }
    public final String getFreeNumber()
    {
        return freeNumber;
    }
    public final String getTitle()
    {
        return title;
    }
    final void setFreeNumber(String number)
    {
        freeNumber = number;
    }
    final void setFreeCode(String code)
    {
        freeCode = code;
    }
    final void setCount(int newCount)
    {
        count = newCount;
    }
    final void setSendNumber(String number)
    {
        sendNumber = number;
    }
    final void setDescription(String des)
    {
        description = des;
    }
    final void setPrice(int stPrice)
    {
        price = stPrice;
    }
    final void setTitle(String ti)
    {
        title = ti;
    }
}
