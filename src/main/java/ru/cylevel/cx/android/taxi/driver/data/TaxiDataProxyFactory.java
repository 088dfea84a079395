/*
 * Supplies the concrete collection objects the binary data layer builds. Each method returns a
 * new, empty Android-side set for one collection type, so no two calls share an instance. Cars has
 * unversioned, v1_1 and v1_2 variants, and Orders has unversioned and v1_1 variants. The
 * named-item sets come from the common Android data package, and every other set comes from this
 * package.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import ru.cylevel.cx.android.common.data.NamedDefaultItemsSet;
import ru.cylevel.cx.android.common.data.NamedItemsSet;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItems;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkups;
import ru.cylevel.cx.crossplatform.taxi.data.Cars;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessages;
import ru.cylevel.cx.crossplatform.taxi.data.DataFactory;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCards;
import ru.cylevel.cx.crossplatform.taxi.data.Markups;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItems;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublications;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddresses;
import ru.cylevel.cx.crossplatform.taxi.data.Orders;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfos;

public class TaxiDataProxyFactory extends DataFactory implements DataProxyFactory {
	public NamedItems createNamedItems() {
		return new NamedItemsSet();
	}

	public NamedDefaultItems createNamedDefaultItems() {
		return new NamedDefaultItemsSet();
	}

	@Override
	public Cars createCars() {
		return new CarsSet();
	}

	@Override
	protected ru.cylevel.cx.crossplatform.taxi.v1_1.data.Cars createCars_1_1() {
		// The versioned Cars types are written fully qualified because the unversioned Cars import
		// already takes the short name. Each version gets its own set class.
		return new CarsSet_1_1();
	}

	@Override
	protected ru.cylevel.cx.crossplatform.taxi.v1_2.data.Cars createCars_1_2() {
		return new CarsSet_1_2();
	}

	@Override
	protected ActiveMarkups createActiveMarkups() {
		return new ActiveMarkupsSet();
	}
	
	@Override
	protected Markups createMarkups() {
		return new MarkupsSet();
	}

	@Override
	protected Orders createOrders() {
		return new OrdersSet();
	}

	@Override
	protected ru.cylevel.cx.crossplatform.taxi.v1_1.data.Orders createOrders_1_1() {
		// Returns OrdersSet_1_1, which stores v1_1 Order items, while createOrders returns the
		// unversioned OrdersSet.
		return new OrdersSet_1_1();
	}

	@Override
	protected ChatMessages createChatMessages() {
		return new ChatMessagesSet();
	}

	@Override
	protected DiscountCards createDiscountCards() {
		return new DiscountCardsSet();
	}

	@Override
	protected OrderAddresses createOrderAddresses() {
		return new OrderAddressesSet();
	}

	@Override
	protected ParkingInfos createParkingInfos() {
		// Returns ParkingInfoSet, whose items are the unversioned taxi.data ParkingInfo, not the
		// v1_1 type used by CarModuleBase.
		return new ParkingInfoSet();
	}
	
	@Override
	protected NewsItems createNewsItems() {
		return new NewsItemsSet();
	}

	@Override
	protected NewsPublications createNewsPublications() {
		return new NewsPublicationSet();
	}
}
