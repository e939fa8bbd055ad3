// Stand-in for AndroidX CameraX (drives a camera device): what a camera provider binds to a
// lifecycle.
package androidx.camera.core

abstract class UseCase
