/*
 * Keeps the stack of shown display elements and drives changes between them through a Delegate
 * that owns the actual UI. Each new element goes through prepareElement. That method blocks the UI
 * and lets the element prepare asynchronously. Depending on the outcome, it then shows an error,
 * shows a message, starts an activity, or calls showElement. Pops skip preparation and call
 * showElement directly. showElement hides the side menu, sets the top bar's back button and
 * updates elementList with animations. topBarStackSize counts pushes above the root and decides
 * between the Back and Burger buttons.
 */
package dk.dortenix.autoapps;

import android.content.Intent;
import android.view.animation.Animation;

import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.AnimationType;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.DisplayElement.NavigationDelegate;
import dk.dortenix.autoapps.TopBar.TopBarPanel;
import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class NavigationElementManager
{
    public TopBarPanel topBar;
    /**
     * topBar and delegate must be set before any display call, because prepareElement and
     * showElement use them directly.
     */
    public NavigationElementManager.Delegate delegate;

    /**
     * This is set to the element being prepared even if its preparation later fails.
     */
    public DisplayElement lastDisplayElement;

    private ArrayList<DisplayElement> elementList = new ArrayList<>();
    private int topBarStackSize = 0;

    /**
     * True from the start of a preparation until one of its handler callbacks runs.
     */
    public boolean isBusy = false;

    public interface Delegate
    {
        void blockUserInterface();
        void unblockUserInterface();
        void showError(Exception error);
        void showMessage(String message, NavigationDelegate.YesNoMessageHandler handler);
        void startActivity(Intent intent);

        void showSideMenu();
        void hideSideMenu();
        void showElementInContainer(DisplayElement displayElement);
        void hideElementInContainer(DisplayElement displayElement);
        void showElementGlobal(DisplayElement displayElement);
    }

    private enum ChangeElementType
    {
        Initial, Root, PushStack, PopStack, Dialog
    }

    public Object getCurrentElementSource()
    {
        // Returns the source of the top element, or null when the stack is empty.
        return (elementList.size() == 0) ? null : elementList.get(elementList.size() - 1).source;
    }

    public void setInitialDisplayElement(DisplayElement element)
    {
        prepareElement(element, ChangeElementType.Initial);
    }

    public void setRootDisplayElement(DisplayElement element)
    {
        prepareElement(element, ChangeElementType.Root);
    }

    public void pushDisplayElement(DisplayElement element)
    {
        prepareElement(element, ChangeElementType.PushStack);
    }

    public boolean popDisplayElement()
    {
        boolean result = true;

        // A pop needs an element below the current one. That lower element is shown again without
        // being prepared, and the current top is removed in updateElements.
        if (elementList.size() < 2)
        {
            result = false;
        }
        else
        {
            DisplayElement element = elementList.get(elementList.size() - 2);
            showElement(element, ChangeElementType.PopStack);
        }

        return result;
    }

    private void prepareElement(final DisplayElement element, final ChangeElementType changeType)
    {
        // A null element is ignored without blocking the UI.
        if (element != null)
        {
            isBusy = true;
            lastDisplayElement = element;
            delegate.blockUserInterface();

            element.prepare(new DisplayElement.PrepareHandler()
            {
                public void prepareFailed(Exception error)
                {
                    // A failed preparation leaves elementList and the top bar unchanged.
                    delegate.showError(error);
                    isBusy = false;
                }

                public void prepareCompleted(String message, NavigationDelegate.YesNoMessageHandler completionHandler)
                {
                    delegate.showMessage(message, completionHandler);
                    isBusy = false;
                }

                public void prepareCompleted(Intent intent)
                {
                    delegate.unblockUserInterface();
                    delegate.startActivity(intent);
                    isBusy = false;
                }

                public void prepareCompleted(DisplayElement.DisplayType elementDisplay)
                {
                    delegate.unblockUserInterface();

                    // Global elements are shown as a dialog whatever change was requested. Any
                    // other display type besides Default shows nothing.
                    switch (elementDisplay)
                    {
                        case Global:
                            showElement(element, ChangeElementType.Dialog);
                            break;

                        case Default:
                            showElement(element, changeType);
                            break;
                    }

                    isBusy = false;
                }
            });
        }
    }

    private void showElement(DisplayElement element, ChangeElementType changeType)
    {
        delegate.hideSideMenu();

        updateTopBarBackButton(changeType);
        updateElements(element, changeType);
        element.onShow();
    }

    private void updateTopBarBackButton(ChangeElementType changeType)
    {
        // Dialog has no case here, so the back button stays as it was.
        switch (changeType)
        {
            case Initial:
                topBar.changeBackButton(TopBarPanel.BackType.None);
                break;

            case Root:
                topBar.changeBackButton(TopBarPanel.BackType.Burger);
                break;

            case PushStack:
                topBar.changeBackButton(TopBarPanel.BackType.Back);
                break;

            case PopStack:
                // This runs before updateElements decrements the count, so a value above 1 means
                // pushes will remain after this pop. After two pushes, the first pop sees 2 and
                // shows Back. The second pop sees 1 and shows Burger.
                if (topBarStackSize > 1)
                {
                    topBar.changeBackButton(TopBarPanel.BackType.Back);
                }
                else
                {
                    topBar.changeBackButton(TopBarPanel.BackType.Burger);
                }
                break;
        }
    }

    private void updateElements(DisplayElement element, ChangeElementType changeType)
    {
        switch (changeType)
        {
            case PushStack:
                if (elementList.size() > 0)
                {

                    // The top element must be a BaseModule here, or the cast throws. It animates
                    // out but stays in elementList so that a pop can return to it.
                    BaseModule baseModule = (BaseModule)elementList.get(elementList.size() - 1);
                    baseModule.runRemoveAnimation(AnimationType.AppearFromRight, null);
                    addModule(element, AnimationType.AppearFromRight);
                    topBarStackSize++;
                    // The break sits inside the if. With an empty list, a push falls through to
                    // the Initial/Root handling below and resets the count to 0.
                    break;
                }

            case Initial:
            case Root:
                // A non-root element shown as Initial or Root is added on top of the existing
                // stack instead of replacing it.
                if (element.isRootElement())
                {
                    cleanElementList();
                }

                addModule(element, AnimationType.None);

                topBarStackSize = 0;

                break;

            case PopStack:
                // The element below is already in the list, so addModule only reconnects the top
                // bar and animates it. Then the current top is removed.
                addModule(element, AnimationType.AppearFromLeft);
                removeCurrentModule(AnimationType.AppearFromLeft);

                // The side menu opens only when no counted pushes remain and the element shown is
                // a root.
                if (topBarStackSize > 0)
                {
                    topBarStackSize--;
                }
                else if (element.isRootElement())
                {
                    delegate.showSideMenu();
                }
                break;

            case Dialog:
                delegate.showElementGlobal(element);
                break;
        }
    }

    private void addModule(DisplayElement element, AnimationType animationType)
    {
        // An element already in the list is not added or shown again. This keeps pops from
        // duplicating entries.
        if (!elementList.contains(element))
        {
            delegate.showElementInContainer(element);

            elementList.add(element);

            checkElementListSize();
        }

        element.connectTopBar(topBar);
        element.runInsertAnimation(animationType);
    }

    private void cleanElementList()
    {
        for (DisplayElement element : elementList)
        {
            delegate.hideElementInContainer(element);
        }

        elementList.clear();
    }

    private void checkElementListSize()
    {
        // Trimming always removes index 1. This keeps the bottom element and drops the oldest one
        // above it. For example, with a maximum of 3, [A,B,C,D] becomes [A,C,D].
        int MODULE_STACK_MAX_SIZE = Utility.context.getResources().getInteger(R.integer.module_stack_max_size);
        while (elementList.size() > MODULE_STACK_MAX_SIZE)
        {
            DisplayElement removeElement = elementList.remove(1);
            delegate.hideElementInContainer(removeElement);
        }
    }

    private void removeCurrentModule(final AnimationType animationType)
    {
        if (elementList.size() != 0)
        {
            final DisplayElement currentModule = elementList.get(elementList.size() - 1);

            // The list entry is removed at once, but the element leaves the container only when
            // the animation ends.
            currentModule.runRemoveAnimation(animationType, new AnimationEndListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    delegate.hideElementInContainer(currentModule);
                }
            });

            elementList.remove(elementList.size() - 1);
        }
    }
}
