package dk.dortenix.autoapps.UtilityGroup.Popup;

/**
 * Generic holder for an id of type T with a name and a description.
 */
public class PopupListContentInfo <T> {

    public T id;
    public String name;
    public String description;
}
