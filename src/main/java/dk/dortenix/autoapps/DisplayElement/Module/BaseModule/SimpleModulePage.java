/*
 * A page with a fixed title resource and either an option image or an option text resource, never
 * both. Each constructor sets one of them and leaves the other null, so BaseModule shows either an
 * image button or a text button.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BaseModule;

public class SimpleModulePage extends ModulePage {

    private final Integer titleID;
    private final Integer optionImage;
    private final Integer optionTitle;

    public SimpleModulePage(int layoutId, Integer titleID, int optionImage) {
        super(layoutId);
        this.titleID = titleID;
        this.optionImage = optionImage;
        optionTitle = null;
    }

    public SimpleModulePage(int layoutId, Integer titleID, Integer optionTitle) {
        super(layoutId);
        this.titleID = titleID;
        optionImage = null;
        this.optionTitle = optionTitle;
    }

    @Override
    public Integer getTitleID() {
        return titleID;
    }

    @Override
    public Integer getOptionButtonImage() {
        return optionImage;
    }

    @Override
    public Integer getOptionButtonTitle() {
        return optionTitle;
    }
}
