/*
 * Empty marker type that views extend and that presenters and observers refer to.
 */
package com.pelvelin.bird.base

interface IBaseView
