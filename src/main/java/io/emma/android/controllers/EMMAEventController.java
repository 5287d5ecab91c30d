package io.emma.android.controllers;

import io.emma.android.model.EMMADashboardEvent;
import io.emma.android.model.EMMAInternalEventRequest;
import io.emma.android.model.EMMAStartSessionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class controlling the analytic events (click, screen view)
 */
public class EMMAEventController extends EMMABaseController {

  private List<EMMADashboardEvent> screenEvents = new ArrayList<>();

  private AtomicBoolean isSessionStarted = new AtomicBoolean(false);

  public EMMAEventController(EMMAController emmaController) {
    super(emmaController);
  }

  /**
   * Method to save analytic event in the system
   *
   * @param eventSource: event token
   * @param attributes:  value associated to this event
   * @param isScreenView: whether the event is a rule
   */

  public void trackEvent(String eventSource, Map<String, String> attributes, boolean isScreenView) {
    // Builds the request, marks it as a rule when needed, attaches any attribution campaign, and
    // then queues it; nothing is sent directly from here.
    EMMAInternalEventRequest eventRequest = new EMMAInternalEventRequest(getEMMAController().getDevice(), eventSource, isScreenView);

    if (attributes != null) {
      eventRequest.setAttributes(attributes);
    }

    // A name matching an active dashboard screen event counts as a rule even when isScreenView is
    // false.
    if (isScreenEvent(eventSource) || isScreenView) {
      eventRequest.setRule(true);
    }

    EMMAAttributionController attrController = getEMMAController().getAttributionController();
    attrController.addAttributionCampaignIfNeeded(eventRequest);

    getEMMAController().getOperationQueue().addObjectToQueue(eventRequest);
  }

  /**
   * Method to keep the active screen events from the dashboard events.
   * @param eventTokens events to be parsed.
   */
  public void parseScreenEvents(List<EMMADashboardEvent> eventTokens) {
    // Cleared first, so only the latest dashboard list counts. Inactive events and events that are
    // not screen events are dropped.
    screenEvents.clear();
    for (EMMADashboardEvent event : eventTokens) {
      if (event.isActive() && event.isScreenEvent()) {
        screenEvents.add(event);
      }
    }
  }

  /**
   * @param eventSource: Event name we want to check against the parsed eventTokens
   * @return true if this is an active screen event
   */
  private boolean isScreenEvent(String eventSource) {
      // Relies on EMMADashboardEvent equality for an instance built from the name alone.
      return screenEvents.contains(new EMMADashboardEvent(eventSource));
  }

    public void sendStartSessionEventIfNeeded() {

      if (!isSessionStarted.get()) {

          // The flag is set before queueing, so later calls on this instance skip sending.
          isSessionStarted.set(true);

          EMMAStartSessionEvent sessionEvent = new EMMAStartSessionEvent(getEMMAController().getDevice());
          EMMAAttributionController attrController = getEMMAController().getAttributionController();
          attrController.addAttributionCampaignIfNeeded(sessionEvent);

          getEMMAController().getOperationQueue().addObjectToQueue(sessionEvent);
      }
  }
}
