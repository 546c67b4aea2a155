package print.io;

import print.io.beans.response.ShipPriceEstimateResponse;

import unnamed.ApiCallback;

/**
 * Callback for the ship price estimate request; it only stores the response on the activity and
 * does nothing on failure.
 */
class ActivityProductDetails$5$4
  extends ApiCallback<ShipPriceEstimateResponse>
{
  final ActivityProductDetails$5 parent;
  
  ActivityProductDetails$5$4(ActivityProductDetails$5 param5)
  {
    this.parent = param5;
  }
  
  @Override
  public void onResponse(ShipPriceEstimateResponse paramShipPriceEstimateResponse)
  {
    // Overwrites any earlier estimate, so the latest successful response wins.
    this.parent.activity.shipPriceEstimate = paramShipPriceEstimateResponse;
  }
}
