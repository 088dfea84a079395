/*
 * Maps a data type name to a newly created collection proxy and leaves building each concrete
 * collection to a subclass. createProxy rejects a blank name, then compares the name with fixed
 * names in turn and calls the matching abstract create method. An unknown name raises an error.
 * The versioned names Taxi.Car_1_1, Taxi.Car_1_2 and Taxi.Order_1_1 select collection classes from
 * the v1_1 and v1_2 packages instead of this one.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItems;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public abstract class DataFactory implements DataProxyFactory {

    public DataFactory() {
    }

    @Override
    public DataProxy createProxy(String type_) {
        // Names rejected by DataUtils.isNullOrEmpty fail with CxInvalidArgumentException before
        // any comparison. Calling equals on the literals keeps the chain itself from failing on a
        // null name.
        if (DataUtils.isNullOrEmpty(type_)) throw new CxInvalidArgumentException("type_", "Identifier cannot be empty");
        SimpleKeyDataProxy result;
        // Matching is exact and case-sensitive, so "taxi.car" falls through to the final branch
        // and throws. The names agree with the getDataType values of the collections shown, such
        // as Taxi.ChatMessage for ChatMessages.
        if ("NamedItem".equals(type_)) result = createNamedItems();
        else if ("NamedDefaultItem".equals(type_)) result = createNamedDefaultItems();
        else if ("Taxi.Car".equals(type_)) result = createCars();
        else if ("Taxi.Car_1_1".equals(type_)) result = createCars_1_1();
		else if ("Taxi.Car_1_2".equals(type_)) result = createCars_1_2();
		else if ("Taxi.Markup".equals(type_)) result = createMarkups();
        else if ("Taxi.ActiveMarkup".equals(type_)) result = createActiveMarkups();
        else if ("Taxi.Order".equals(type_)) result = createOrders();
        else if ("Taxi.Order_1_1".equals(type_)) result = createOrders_1_1();
        else if ("Taxi.ChatMessage".equals(type_)) result = createChatMessages();
		else if ("Taxi.DiscountCard".equals(type_)) result = createDiscountCards();
		else if ("Taxi.OrderAddress".equals(type_)) result = createOrderAddresses();
		else if ("Taxi.ParkingInfo".equals(type_)) result = createParkingInfos();
		else if ("Taxi.NewsItem".equals(type_)) result = createNewsItems();
		else if ("Taxi.NewsPublication".equals(type_)) result = createNewsPublications();
		else {
            // An unregistered name always ends here with CxInvalidOperationException, so this
            // branch never yields a null result.
            throw new CxInvalidOperationException("Proxy type with name: " + type_ + " is not registered");
        }
        return result;
    }

    /**
     * Subclasses implement these hooks. Each one is called only for its single type name, and its
     * result is returned as a SimpleKeyDataProxy.
     */
    protected abstract NamedItems createNamedItems();
    protected abstract NamedDefaultItems createNamedDefaultItems();
    protected abstract Cars createCars();
    /**
     * Returns the Cars class from the v1_1 package, which has the same simple name as this
     * package's Cars, so the full name is needed to tell them apart.
     */
    protected abstract ru.cylevel.cx.crossplatform.taxi.v1_1.data.Cars createCars_1_1();
	protected abstract ru.cylevel.cx.crossplatform.taxi.v1_2.data.Cars createCars_1_2();
	protected abstract Markups createMarkups();
    protected abstract ActiveMarkups createActiveMarkups();
    protected abstract Orders createOrders();
    protected abstract ru.cylevel.cx.crossplatform.taxi.v1_1.data.Orders createOrders_1_1();
    protected abstract ChatMessages createChatMessages();
	protected abstract DiscountCards createDiscountCards();
	protected abstract OrderAddresses createOrderAddresses();
	protected abstract ParkingInfos createParkingInfos();
	protected abstract NewsItems createNewsItems();
	protected abstract NewsPublications createNewsPublications();
}
