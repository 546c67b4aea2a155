package unnamed;

public class ItemAdapter extends BaseItemList {

	public ItemAdapter(ItemProvider itemProvider) {
		super(itemProvider);
	}

	@Override
	public ItemView createItem(int position) {
		// Every position gets a new PageView, whatever its item type.
		return new PageView(source, 2, true);
	}

	@Override
	public int getItemType(int position) {
		// Positions below size() are type 0; any position past the end is type 1.
		return (position < size() ? 0 : 1);
	}

}
