#version 150

// Placeholder program shared by every Dratalio core shader until the real ones ship: draws nothing.

out vec4 fragColor;

void main() {
    discard;
}
