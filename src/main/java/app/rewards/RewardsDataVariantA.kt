/*
 * Declares an open rewards model adding nothing to BaseRewardsModel.
 */
package app.rewards

open class RewardsDataVariantA : BaseRewardsModel()
